package com.telrevia.pod.client;

import java.util.EventObject;

/**
 * A change of status of a transfer; its source is the PodUpload, which a listener can abort.
 */
public class HttpTransferEvent extends EventObject {

	public static final int STARTED = 1;	// connected, about to send
	public static final int SENDING = 2;	// the request body is being sent
	public static final int SENT = 3;		// sent whole, waiting for the reply
	public static final int COMPLETE = 4;	// the server accepted it; the message is its reply
	public static final int FAILED = 5;		// the message is the reason
	public static final int ABORTED = 6;

	private int status;
	private String message;

	public HttpTransferEvent(PodUpload source, int status, String message) {
		super(source);
		this.status = status;
		this.message = message;
	}

	public int getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}
}
