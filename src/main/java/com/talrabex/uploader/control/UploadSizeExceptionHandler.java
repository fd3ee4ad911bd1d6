/*
 * Turns Spring's oversize-upload exception, thrown from any controller, into a plain-text 413
 * response that states the limit in megabytes.
 */
package com.talrabex.uploader.control;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.multipart.MaxUploadSizeExceededException;

@ControllerAdvice
public class UploadSizeExceptionHandler {
    @ExceptionHandler(MaxUploadSizeExceededException.class)
    public void handle(MaxUploadSizeExceededException exception, HttpServletResponse response) throws IOException
    {
        response.setStatus(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE);  // 413 Payload Too Large
        response.setContentType("text/plain;charset=UTF-8");
        // The byte limit is divided by 1,000,000 with integer division, so a limit of 5,500,000
        // bytes is reported as 5 MB.
        response.getWriter().write("File is larger than the maximum upload size ("+(exception.getMaxUploadSize()/1000000)+" MB).");
    }
}
