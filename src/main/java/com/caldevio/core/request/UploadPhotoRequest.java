/*
 * Uploads the image file at filePath to the photo-upload URL as a multipart part named img with
 * type image/jpeg. The response text is returned unparsed.
 */
package com.caldevio.core.request;

import com.android.volley.Listener;
import com.caldevio.core.service.UrlAPI;

public class UploadPhotoRequest extends BaseMultipartRequest<String> {
    
    public UploadPhotoRequest(Listener<String> listener, String filePath) {
        super(UrlAPI.user_uploadPhoto, listener);
        addFileUploadMultiPart("img", "image/jpeg", filePath);
    }

    @Override
    protected String parseJson(String text) {
        return text;
    }
}
