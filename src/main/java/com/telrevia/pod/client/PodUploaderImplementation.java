/*
 * Uploads movies, images and XML files to a POD service over HTTP once a login has set a session.
 * login posts form-encoded credentials and keeps the reply text as the session. connect refuses
 * every other request until that session exists and adds it as a header to each connection. The
 * three upload methods all go through upload, which writes a multipart body part by part with
 * writePart, reports each stage through the PodUpload and returns only after a reply or a failure.
 * abort, called from a listener or another thread, sets the volatile flag that writePart and
 * upload check and disconnects, so a blocked write or read ends in an IOException that is reported
 * as ABORTED.
 */
package com.telrevia.pod.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;

import javax.security.auth.login.FailedLoginException;
import javax.security.sasl.AuthenticationException;

import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * PodUploader over HTTP. The service answers "POST url/login" with a session id, which
 * "GET url/profile" and the multipart "POST url/upload" send back in the X-Pod-Session header.
 * The system property pod.url, when set, replaces the url given to the constructor.
 */
public class PodUploaderImplementation implements PodUploader {

	private String url;
	/**
	 * Null until a login succeeds; login clears it first, so a refused login leaves the uploader
	 * logged out rather than on an older session.
	 */
	private String session = null;

	public PodUploaderImplementation(String url) {
		this.url = System.getProperty("pod.url", url);
	}

	public void login(String username, String password) throws FailedLoginException {
		// Cleared before connecting, so connect treats this as the unauthenticated login request
		// and no old session header is sent.
		session = null;
		try {
			HttpURLConnection conn = connect("login");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = conn.getOutputStream()) {
				// URL-encoding both values keeps an '&' or '=' inside a password from splitting
				// the form fields.
				out.write(("username=" + URLEncoder.encode(username, UTF_8) + "&password="
						+ URLEncoder.encode(password, UTF_8)).getBytes(UTF_8));
			}
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new FailedLoginException("login refused for " + username + ": "
						+ conn.getResponseCode() + " " + conn.getResponseMessage());
			}
			// Trimmed because the whole body is later sent back as a header value, where a
			// trailing newline would break it.
			session = read(conn.getInputStream()).trim();
		} catch (IOException e) {
			// The refusal thrown above is a FailedLoginException, not an IOException, so it passes
			// this catch unchanged; only connection and I/O errors are wrapped here.
			throw new FailedLoginException("login failed: " + e);
		}
	}

	/**
	 * @return one "name=value" string per member of the profile, sorted by name
	 */
	public String[] getProfile() throws AuthenticationException, IOException {
		HttpURLConnection conn = connect("profile");
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException("profile: " + conn.getResponseCode() + " " + conn.getResponseMessage());
		}
		JSONObject profile = new JSONObject(read(conn.getInputStream()));
		// The keys are sorted so the result order does not depend on JSONObject's internal
		// ordering; keys {quota, email} give "email=..." and then "quota=...".
		String[] names = profile.keySet().toArray(new String[0]);
		Arrays.sort(names);
		String[] contents = new String[names.length];
		for (int i = 0; i < names.length; i++) {
			contents[i] = names[i] + "=" + profile.get(names[i]);
		}
		return contents;
	}

	public PodUpload uploadMovie(String name, String comment, String thumbnailCaption, File movie,
			File thumbnail, File[] xml, HttpTransferEventListener listener)
			throws AuthenticationException, IOException {
		// fields is a flat list of name, value pairs; upload skips any pair whose value is null,
		// so a null comment sends no comment part. fileFields and files are parallel arrays.
		return upload(new String[] { "type", "movie", "name", name, "comment", comment,
				"thumbnailCaption", thumbnailCaption }, new String[] { "movie", "thumbnail" },
				new File[] { movie, thumbnail }, xml, listener);
	}

	public PodUpload uploadImage(String name, String comment, String thumbnailCaption, File image,
			File[] xml, HttpTransferEventListener listener)
			throws AuthenticationException, IOException {
		return upload(new String[] { "type", "image", "name", name, "comment", comment,
				"thumbnailCaption", thumbnailCaption }, new String[] { "image" },
				new File[] { image }, xml, listener);
	}

	public PodUpload uploadXml(File[] xml, HttpTransferEventListener listener)
			throws AuthenticationException, IOException {
		return upload(new String[] { "type", "xml" }, new String[0], new File[0], xml, listener);
	}

	/**
	 * Stops the transfer; its last event then holds status ABORTED.
	 */
	public void abort(PodUpload upload) {
		// The flag is set before disconnecting, so the IOException that the disconnect causes in
		// upload is reported as ABORTED, not FAILED.
		upload.aborted = true;
		if (upload.connection != null) {
			upload.connection.disconnect();
		}
	}

	/**
	 * Send the text fields (name, value pairs) and the files as one multipart POST, telling the
	 * listener of each change of status, and return once the transfer has ended.
	 */
	private PodUpload upload(String[] fields, String[] fileFields, File[] files, File[] xml,
			HttpTransferEventListener listener) throws AuthenticationException, IOException {
		// connect runs outside the try, so a missing login (an AuthenticationException) reaches
		// the caller before any PodUpload or event exists.
		HttpURLConnection conn = connect("upload");
		PodUpload upload = new PodUpload(listener);
		upload.connection = conn;
		String boundary = "PodUpload" + System.nanoTime();
		try {
			conn.setDoOutput(true);
			// Streaming sends each chunk as it is written instead of buffering the whole body, so
			// SENDING is real progress, an abort can cut a large file short, and no Content-Length
			// is needed.
			conn.setChunkedStreamingMode(8192);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			// Reported before getOutputStream, which is where the connection is actually opened.
			upload.setStatus(HttpTransferEvent.STARTED, "connecting to " + conn.getURL());
			try (OutputStream out = conn.getOutputStream()) {
				upload.setStatus(HttpTransferEvent.SENDING, "sending");
				// The i + 1 bound ignores a trailing name with no value; uploadXml's {"type",
				// "xml"} gives exactly one part.
				for (int i = 0; i + 1 < fields.length; i += 2) {
					if (fields[i + 1] != null) {
						writePart(out, boundary, fields[i], null, fields[i + 1], upload);
					}
				}
				for (int i = 0; i < files.length; i++) {
					writePart(out, boundary, fileFields[i], files[i], null, upload);
				}
				// xml may be null, meaning no XML parts; every XML file goes under the same field
				// name "xml".
				for (int i = 0; xml != null && i < xml.length; i++) {
					writePart(out, boundary, "xml", xml[i], null, upload);
				}
				// The closing delimiter "--boundary--" ends the body; leaving the try then closes
				// the stream, which completes the request.
				out.write(("--" + boundary + "--\r\n").getBytes(UTF_8));
			}
			upload.setStatus(HttpTransferEvent.SENT, "waiting for the reply");
			// Checked once after sending, so an abort during the last chunk does not wait for a
			// reply.
			checkAborted(upload);
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				upload.setStatus(HttpTransferEvent.COMPLETE, read(conn.getInputStream()));
			} else {
				upload.setStatus(HttpTransferEvent.FAILED, "upload refused: "
						+ conn.getResponseCode() + " " + conn.getResponseMessage());
			}
		} catch (IOException e) {
			// A disconnect by abort surfaces as an ordinary IOException, so only the flag tells
			// ABORTED from FAILED.
			if (upload.aborted) {
				upload.setStatus(HttpTransferEvent.ABORTED, "upload aborted");
			} else {
				upload.setStatus(HttpTransferEvent.FAILED, "upload failed: " + e);
			}
		}
		// The transfer has already ended here; its last event holds the outcome.
		return upload;
	}

	private void writePart(OutputStream out, String boundary, String field, File file, String value,
			PodUpload upload) throws IOException {
		// Each part is "--boundary", its headers, a blank line, the content and a CRLF.
		String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field + "\"";
		if (file != null) {
			head += "; filename=\"" + file.getName() + "\"\r\nContent-Type: application/octet-stream";
		}
		out.write((head + "\r\n\r\n").getBytes(UTF_8));
		if (file == null) {
			out.write(value.getBytes(UTF_8));
		} else {
			try (InputStream in = new FileInputStream(file)) {
				byte[] buf = new byte[8192];
				// abort is checked before each write of up to 8192 bytes, so a large file stops
				// within one buffer of the abort.
				for (int n; (n = in.read(buf)) > 0;) {
					checkAborted(upload);
					out.write(buf, 0, n);
				}
			}
		}
		out.write("\r\n".getBytes(UTF_8));
	}

	private static void checkAborted(PodUpload upload) throws IOException {
		if (upload.aborted) {
			throw new IOException("aborted");
		}
	}

	/**
	 * Open a connection to a service request; all but login need the session of a login.
	 */
	private HttpURLConnection connect(String request) throws IOException {
		// AuthenticationException extends IOException, so callers see it among the declared
		// IOExceptions.
		if (session == null && !request.equals("login")) {
			throw new AuthenticationException("not logged in");
		}
		// url already has pod.url applied; with url ".../hpkb" and request "upload" this opens
		// ".../hpkb/upload".
		HttpURLConnection conn = (HttpURLConnection) new URL(url + "/" + request).openConnection();
		if (session != null) {
			conn.setRequestProperty("X-Pod-Session", session);
		}
		return conn;
	}

	private static String read(InputStream in) throws IOException {
		try (InputStream is = in) {
			return new String(is.readAllBytes(), UTF_8);
		}
	}
}
