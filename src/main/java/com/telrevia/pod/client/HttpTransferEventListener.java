package com.telrevia.pod.client;

/**
 * Told of each change of status of a PodUpload.
 */
public interface HttpTransferEventListener {

	public abstract void dataTransferAcknowledged(HttpTransferEvent evt);

}
