/*
 * Uploads an image file as a multipart POST to the profile update path over HTTPS with token auth.
 * The reply is parsed as JsonResult<Boolean> by the inherited handleResponse. generateReq reads
 * the file path from the "image" entry and sends two parts: a "format" field with "PNG" and the
 * file itself as image/png.
 */
package com.brareno.core.internal.request;

import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.brareno.core.internal.request.dto.ApiAuthType;
import com.brareno.core.internal.request.dto.JsonResult;

import java.io.File;
import java.util.Map;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

public class ImageUploadRequest extends BasicJsonUrlRequest {

    /**
     * Set by each generateReq call to the file of that upload, replacing the previous one.
     */
    File tempFile = null;

    public ImageUploadRequest() {
        super(RequestScheme.HTTPS, HttpMethod.POST, "/accounts/profile/update",
                        new TypeToken<JsonResult<Boolean>>() {
                        }.getType(), ApiAuthType.TOKEN_AUTH);

    }

    @SuppressWarnings("unchecked")
    @Override
    public HttpUriRequest generateReq(final Map source, String cdnUrl) {
        // source must be non-null and hold the path as a String under "image"; a null map or a
        // missing key throws NullPointerException here.
        tempFile = new File((String) source.get("image"));

        HttpPost req = null;
        // The URL is the host plus the fixed path; path parameters and the other map entries are
        // not applied.
        req = new HttpPost(cdnUrl + url);
        MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.STRICT);

        try {
            multipartEntity.addPart(new FormBodyPart("format", new StringBody("PNG")));
            multipartEntity.addPart(new FormBodyPart("file", new FileBody(tempFile, tempFile.getName(),
                            "image/png", "UTF-8")));
            req.setEntity(multipartEntity);
        } catch (Exception e) {
            // Any failure while building the parts gives null in place of a request, after a
            // warning is logged.
            req = null;
            Log.w("pplus", "generate image upload request failed", e);
        }

        return req;
    }

}
