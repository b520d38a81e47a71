/*
 * Sets the content type and Content-Disposition headers for a file download according to the
 * browser and platform that UserAgent reports, then adds an Expires header.
 */
package edu.pribelia.proteus.web.util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebUtil {

    public static void setupResponseForDownload(HttpServletRequest request,
            HttpServletResponse response, String filename) {

        // Internet Explorer on Windows, and a Navigator-like browser on Mac without "netscape6",
        // get an inline disposition with the msdownload type; every other request, Navigator on
        // Windows included, gets an attachment with the octet-stream type.
        if (UserAgent.is_ie(request) && UserAgent.is_win(request)) {
            response.setContentType("application/msdownload");
            response.addHeader("Content-Disposition", "inline; filename="
                    + filename);
        } else if (UserAgent.is_nav(request) && !UserAgent.is_nav6(request)
                && UserAgent.is_mac(request)) {
            response.setContentType("application/msdownload");
            response.addHeader("Content-Disposition", "inline; filename="
                    + filename);
        } else if (UserAgent.is_nav(request) && UserAgent.is_win(request)) {
            response.setContentType("application/octet-stream");
            response.addHeader("Content-Disposition", "attachment; filename="
                    + filename);
        } else {
            response.setContentType("application/octet-stream");
            response.addHeader("Content-Disposition", "attachment; filename="
                    + filename);
        }
        // Sets a fixed timestamp in the past, applied after whichever branch ran.
        response.setHeader("Expires", "Mon, 06 May 1996 04:57:00 GMT");

    }

}
