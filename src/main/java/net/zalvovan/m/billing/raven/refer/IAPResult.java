package net.zalvovan.m.billing.raven.refer;

/**
 * The outcome that IAP hands to each listener: a response code and its message.
 */
public class IAPResult {

    /**
     * The codes that come from the store keep the store's numbers; the others are IAP's own.
     */
    public enum IAPResponse {
        RESPONSE_OK(0, "OK"),
        USER_CANCELED(1, "User canceled"),
        ERROR(6, "Error"),
        ITEM_ALREADY_OWNED(7, "Item already owned"),
        ITEM_NOT_OWNED(8, "Item not owned"),
        INITIALIZE_FAIL(-1000, "Initialize failed"),
        SKU_LIST_FAIL(-1001, "SKU list failed");

        private final int response;
        private final String message;

        IAPResponse(int response, String message) {
            this.response = response;
            this.message = message;
        }

        public int getResponse() {
            return response;
        }

        public String getMessage() {
            return message;
        }

        /**
         * The response for a store's code; a code IAP doesn't know is ERROR.
         */
        public static IAPResponse getType(int response) {
            for (IAPResponse type : values()) {
                if (type.response == response) return type;
            }
            return ERROR;
        }
    }

    private final IAPResponse response;

    public IAPResult(IAPResponse response) {
        this.response = response;
    }

    public int getResponse() {
        return response.getResponse();
    }

    public String getMessage() {
        return response.getMessage();
    }

    public boolean isSuccess() {
        return response == IAPResponse.RESPONSE_OK;
    }
}
