// Stand-in for the QQ wallet SDK's response listener.
package qqapi;

import qqdata.BaseResponse;

/**
 * Gets the response parsed from a QQ wallet callback intent.
 */
public interface ResponseListener {
    /**
     * @param response the parsed response, or null when the intent carries none
     */
    void onOpenResponse(BaseResponse response);
}
