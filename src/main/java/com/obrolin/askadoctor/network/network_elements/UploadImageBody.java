/*
 * Carries image data as a single String, either given to the constructor or set later; the empty
 * constructor leaves it null.
 */
package com.obrolin.askadoctor.network.network_elements;

public class UploadImageBody {

    String ImageData;

    public UploadImageBody() {}
    public UploadImageBody(String imageData) {
        ImageData = imageData;
    }

    public String getImageData() {
        return ImageData;
    }

    public void setImageData(String imageData) {
        ImageData = imageData;
    }

}
