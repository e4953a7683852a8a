// Stand-in for the QQ wallet SDK's base response: a callback's common fields.
package qqdata;

/**
 * Common fields of an answer from the QQ wallet, parsed from its callback intent.
 */
public class BaseResponse {
    /**
     * Name of the api that answers, "pay" for a pay response.
     */
    public String apiName;
    public String serialNumber;
    /**
     * 0 means success and -1 means the user cancelled; anything else is a failure.
     */
    public int retCode;
    public String retMsg;

    public boolean isSuccess() {
        return retCode == 0;
    }
}
