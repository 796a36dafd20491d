package com.telrevia.pod.client;

import java.io.File;
import java.io.IOException;

/**
 * java client to upload a POD
 *
 */
public interface PodUploader {

	/**
	 * The demo calls this before any upload. Rejected credentials raise FailedLoginException.
	 */
	public abstract void login(String username, String password)
			throws javax.security.auth.login.FailedLoginException;

	/**
	 * get profile for logged in user
	 * 
	 * @return String[] contents of json object.
	 * @throws javax.security.sasl.AuthenticationException
	 * @throws IOException
	 */
	public abstract String[] getProfile()
			throws javax.security.sasl.AuthenticationException, IOException;

	/**
	 * Unlike uploadImage, this takes a separate thumbnail file.
	 */
	public abstract PodUpload uploadMovie(String name, String comment,
			String thumbnailCaption, File movie,
			File thumbnail, File[] xml, HttpTransferEventListener listener)
			throws  javax.security.sasl.AuthenticationException,IOException;

	public abstract PodUpload uploadImage(String name, String comment,
			String thumbnailCaption, File image, File[] xml,
			HttpTransferEventListener listener)
			throws javax.security.sasl.AuthenticationException,
			IOException ;

	/**
	 * upload xml (only) the voevent
	 * 
	 * @param xml  files holding the voevents
	 * @param listener  acts as a callback to get status
	 * @return PodUpload
	 * @throws javax.security.sasl.AuthenticationException
	 * @throws IOException
	 */
	public abstract PodUpload uploadXml(File[] xml,
			HttpTransferEventListener listener)
			throws javax.security.sasl.AuthenticationException, IOException;

	/**
	 * The argument is the PodUpload returned by one of the upload methods.
	 */
	public abstract void abort(PodUpload upload);

}
