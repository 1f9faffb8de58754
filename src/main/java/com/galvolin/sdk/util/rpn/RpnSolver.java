/*
 * Evaluates postfix expressions incrementally: each put call pushes a value or immediately applies
 * an operator to the top two stack entries, and solve returns the single remaining result.
 * Subclasses define what AND and OR mean for the value type. The stack persists between calls, so
 * an expression must be fed in full before solve, and clear resets it.
 */
package com.galvolin.sdk.util.rpn;

import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;

import java.util.List;
import java.util.Stack;
import java.util.UUID;

/**
 * The class solves expression in RPN for any types of tokens.
 */
public abstract class RpnSolver<T> {

    private static final String TAG = "RpnSolver";

    private static final char OPERATOR_AND = '&';
    private static final char OPERATOR_OR = '|';

    private final Stack<T> mStack = new Stack<>();

    /**
     * Holds a random UUID when no id is given; within this class it is only returned by getId.
     */
    protected final String mId;

    public RpnSolver() {
        mId = UUID.randomUUID().toString();
    }

    public RpnSolver(@NonNull String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }

    // ----------------------------------------------------------------------------------------
    // Main methods
    // ----------------------------------------------------------------------------------------

    public RpnSolver<T> putToken(@NonNull RpnToken<T> token) {
        // Brackets have no meaning in postfix input; RpnBuilder.build removes matched ones.
        if (token.isBracket()) {
            throw new IllegalArgumentException("Invalid token");
        }
        if (token.isOperator()) {
            if (mStack.size() < 2) {
                throw new IllegalStateException("Stack mismatch");
            }
            // The right operand is popped first and passed as token1, so for a b & makeAnd
            // receives (b, a).
            final T v1 = mStack.pop();
            final T v2 = mStack.pop();
            if (RpnToken.TYPE_OPERATOR_AND == token.getType()) {
                mStack.push(makeAnd(v1, v2));
            } else {
                mStack.push(makeOr(v1, v2));
            }
        } else {
            mStack.add(token.getValue());
        }
        return this;
    }

    public RpnSolver<T> putTokens(@NonNull RpnToken<T>[] tokens) {
        for (RpnToken<T> token : tokens) {
            putToken(token);
        }
        return this;
    }

    public RpnSolver<T> putTokens(@NonNull List<RpnToken<T>> tokens) {
        for (RpnToken<T> token : tokens) {
            putToken(token);
        }
        return this;
    }

    public RpnSolver<T> putValue(@NonNull T value) {
        putToken(new RpnToken<>(value));
        return this;
    }

    public RpnSolver<T> putOperator(char operator) {
        if (OPERATOR_AND == operator) {
            putAnd();
        } else if (OPERATOR_OR == operator) {
            putOr();
        } else {
            throw new IllegalArgumentException("Invalid operator");
        }
        return this;
    }

    public RpnSolver<T> putOperator(@NonNull String operator) {
        if (operator.isEmpty()) {
            throw new IllegalArgumentException("Operator is empty");
        }
        // Only the first character counts, so "&&" acts as '&' and "|x" as '|'.
        return putOperator(operator.charAt(0));
    }

    public RpnSolver<T> putOr() {
        putToken(new RpnToken<T>(RpnToken.TYPE_OPERATOR_OR));
        return this;
    }

    public RpnSolver<T> putAnd() {
        putToken(new RpnToken<T>(RpnToken.TYPE_OPERATOR_AND));
        return this;
    }

    @CallSuper
    public T solve() {
        if (mStack.size() != 1) {
            return null;
        }
        return mStack.pop();
    }

    /**
     * Needed before reuse after a failed solve or an exception partway through an expression.
     */
    public void clear() {
        mStack.clear();
    }

    public boolean isEmpty() {
        return mStack.isEmpty();
    }

    // ----------------------------------------------------------------------------------------
    // Abstract methods
    // ----------------------------------------------------------------------------------------

    protected abstract T makeAnd(@NonNull T token1, @NonNull T token2);

    protected abstract T makeOr(@NonNull T token1, @NonNull T token2);

}
