package com.telrevia.pod.client;

import java.net.HttpURLConnection;

/**
 * One transfer to the POD service, as an upload method returns it.
 */
public class PodUpload {

	private HttpTransferEvent event = null;
	private HttpTransferEventListener listener;
	HttpURLConnection connection = null;
	volatile boolean aborted = false;

	PodUpload(HttpTransferEventListener listener) {
		this.listener = listener;
	}

	/**
	 * @return the latest event of this transfer
	 */
	public HttpTransferEvent getHttpTransferEvent() {
		return event;
	}

	/**
	 * Record a change of status and tell the listener.
	 */
	void setStatus(int status, String message) {
		event = new HttpTransferEvent(this, status, message);
		if (listener != null) {
			listener.dataTransferAcknowledged(event);
		}
	}
}
