package com.brareno.ui.activity.firebase;

/**
 * The Firebase Auth error codes the SDK handles, with the number reported for each.
 */
public enum FirebaseErrorCode {
    ERROR_USER_NOT_FOUND(17011),
    ERROR_ACCOUNT_EXISTS_WITH_DIFFERENT_CREDENTIAL(17012),
    ERROR_PROVIDER_ALREADY_LINKED(17015),
    ERROR_CREDENTIAL_ALREADY_IN_USE(17025),
    ERROR_NO_SIGNED_IN_USER(17495);

    public final int code;

    FirebaseErrorCode(int code) {
        this.code = code;
    }

    /** The number of the code with that name; 600 for a name not listed. */
    public static int getErrorCode(String name) {
        for (FirebaseErrorCode errorCode : values()) {
            if (errorCode.name().equals(name)) {
                return errorCode.code;
            }
        }
        return 600;
    }
}
