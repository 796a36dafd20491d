/*
 * Command-line demo that logs in with a username and password, uploads one image file to a fixed
 * URL through PodUploader, and prints the transfer status. The demo object itself is the
 * HttpTransferEventListener, so the uploader reports through dataTransferAcknowledged, while main
 * checks the final event after uploadImage returns.
 */
package com.telrevia.pod.client;

import java.io.File;

public class PodUploadDemo  implements HttpTransferEventListener {
	public void dataTransferAcknowledged(HttpTransferEvent evt) {
		System.out.println("Received HttpTransferEvent");
		String message = evt.getMessage();
		System.out.println("Message=" + message);
		int status = evt.getStatus();
		// The demo treats COMPLETE as a finished transfer; main checks the same status after the
		// upload.
		if (status == HttpTransferEvent.COMPLETE){
			System.out.println("transfer complete.");
		} else {
			System.out.println("status=" + status);
		}
	}
	/**
	 * test PodUploader
	 */
    public static void main(String[] args) throws Exception {
    	System.out.println("main");
    	// Log output goes to podlog.txt, resolved against the working directory.
    	Log.initFileLogging("podlog.txt");
    	
    	PodUploadDemo test = new PodUploadDemo();
    	
    	String url = "https://pod.example";
    	PodUploader uploader = new PodUploaderImplementation(url);
       	// Exactly three arguments are needed: username, password and image path; any other count
       	// prints the usage line.
       	if (args != null && args.length == 3){
       		// get user name, password
           	String username = args[0];
           	String password = args[1];
           	uploader.login(username, password);
           	
           	String title = "my title";
           	String description = "this pod was uploaded from a java client";
           	String thumbnailCaption = "my caption";
           	String imagePath = args[2];
           	// Null here means no voevent XML files are sent with the image.
           	File[] voevents = null;
           	HttpTransferEventListener listener = test;
           	System.out.println("about to uploadImage");
           	PodUpload upload = uploader.uploadImage(title, description, thumbnailCaption, new File(imagePath), voevents,listener);
           	
            // Any status other than COMPLETE counts as a failure, and the event's message is
            // printed.
            HttpTransferEvent event = upload.getHttpTransferEvent();
            if (event.getStatus() != HttpTransferEvent.COMPLETE){
            	System.out.println("Failed");
            	System.out.println(event.getMessage());
            }
           System.out.println("did uploadImage");
       	} else {
       		System.out.println("Usage: PodUploadDemo <username> <password> < file>");
       	}
    }
}
