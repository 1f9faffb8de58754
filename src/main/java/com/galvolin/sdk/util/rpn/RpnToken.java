/*
 * Tags each expression element with a type code and, for value tokens, a payload; RpnBuilder and
 * RpnSolver branch on these codes.
 */
package com.galvolin.sdk.util.rpn;

import android.support.annotation.NonNull;

public class RpnToken<T> {

    /**
     * Order matters: comparePrecedence subtracts codes, so AND (3) ranks above OR (2).
     */
    public static final int TYPE_VALUE = 0x1;
    public static final int TYPE_OPERATOR_OR = 0x2;
    public static final int TYPE_OPERATOR_AND = 0x3;
    public static final int TYPE_OPEN_BRACKET = 0x4;
    public static final int TYPE_CLOSE_BRACKET = 0x5;

    private final int mType;
    private final T mValue;

    /**
     * Non-value tokens carry a null value; any code other than TYPE_VALUE is accepted without a
     * check.
     */
    public RpnToken(int type) {
        if (TYPE_VALUE == type) {
            throw new IllegalArgumentException("Invalid token");
        }
        mType = type;
        mValue = null;
    }

    public RpnToken(@NonNull T value) {
        mType = TYPE_VALUE;
        mValue = value;
    }

    public RpnToken(@NonNull RpnToken<T> token) {
        mType = token.mType;
        mValue = token.mValue;
    }

    public int getType() {
        return mType;
    }

    public T getValue() {
        return mValue;
    }

    public boolean isValue() {
        return TYPE_VALUE == mType;
    }

    public boolean isOperator() {
        return TYPE_OPERATOR_OR == mType || TYPE_OPERATOR_AND == mType;
    }

    public boolean isBracket() {
        return TYPE_OPEN_BRACKET == mType || TYPE_CLOSE_BRACKET == mType;
    }

    /**
     * Positive when token1 binds tighter and zero when equal; for example, AND against OR gives 3
     * - 2 = 1.
     */
    public static int comparePrecedence(@NonNull RpnToken token1,
                                        @NonNull RpnToken token2) {
        if (!token1.isOperator() || !token2.isOperator()) {
            throw new IllegalArgumentException("Invalid tokens");
        }
        return token1.getType() - token2.getType();
    }
}
