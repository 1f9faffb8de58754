/*
 * Collects infix tokens for values, AND, OR and brackets through chained add calls, and build
 * converts them to postfix order with a shunting-yard pass over an operator stack. Groups become
 * bracketed OR chains. build only reads the token list, so repeated calls give the same output for
 * the same input.
 */
package com.galvolin.sdk.util.rpn;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class RpnBuilder<T> {

    private final List<RpnToken<T>> mTokens;

    public RpnBuilder() {
        mTokens = new ArrayList<>();
    }

    /**
     * Converts the added infix tokens to RPN order (shunting-yard).
     */
    public List<RpnToken<T>> build() {
        List<RpnToken<T>> res = new ArrayList<>();
        Stack<RpnToken<T>> stack = new Stack<>();
        for (RpnToken<T> token : mTokens) {
            if (token.isOperator()) {
                // Pops stacked operators of equal or higher precedence, which makes operators
                // left-associative; AND outranks OR. Example a | b & c: comparing & with | gives
                // 1, so & is pushed on top of |, and the final drain yields a b c & |. Open
                // brackets stop this loop because they are not operators.
                while (!stack.isEmpty() && stack.peek().isOperator()
                        && RpnToken.comparePrecedence(token, stack.peek()) <= 0) {
                    res.add(stack.pop());
                }
                stack.push(token);
            } else {
                if (RpnToken.TYPE_OPEN_BRACKET == token.getType()) {
                    stack.add(token);
                } else if (RpnToken.TYPE_CLOSE_BRACKET == token.getType()) {
                    while (!stack.isEmpty() && stack.peek().getType() != RpnToken.TYPE_OPEN_BRACKET) {
                        res.add(stack.pop());
                    }
                    // Discards the matching open bracket; a close bracket with no bracket open
                    // makes Stack.pop throw EmptyStackException.
                    stack.pop();
                } else {
                    res.add(token);
                }
            }
        }
        // Remaining operators leave in reverse push order; an unclosed open bracket is also
        // emitted here.
        while (!stack.isEmpty()) {
            res.add(stack.pop());
        }
        return res;
    }

    public List<RpnToken<T>> getTokens() {
        // Returns the live list, so changes made through it affect later build calls.
        return mTokens;
    }

    // ----------------------------------------------------------------------------------------
    // Build
    // ----------------------------------------------------------------------------------------

    public RpnBuilder<T> addValue(@NonNull T value) {
        mTokens.add(new RpnToken<>(value));
        return this;
    }

    /**
     * Example {a, b, c} adds ( a | b | c ); a single element adds just the value, with no
     * brackets.
     */
    public RpnBuilder<T> addGroup(@NonNull T[] group) {
        final int len = group.length;
        if (len == 0) {
            throw new IllegalArgumentException("Zero size group");
        } else if (len == 1) {
            addValue(group[0]);
        } else {
            if (group.length > 1) {
                addOpenBracket();
            }
            for (int i = 0; i < len; i++) {
                addValue(group[i]);
                if (i < len - 1) {
                    addOr();
                }
            }
            if (group.length > 1) {
                addCloseBracket();
            }
        }
        return this;
    }

    public RpnBuilder<T> addOperator(char operator) {
        if ('&' == operator) {
            addAnd();
        } else if ('|' == operator) {
            addOr();
        } else {
            throw new IllegalArgumentException("Invalid operator");
        }
        return this;
    }

    public RpnBuilder<T> addAnd() {
        mTokens.add(new RpnToken<T>(RpnToken.TYPE_OPERATOR_AND));
        return this;
    }

    public RpnBuilder<T> addOr() {
        mTokens.add(new RpnToken<T>(RpnToken.TYPE_OPERATOR_OR));
        return this;
    }

    public RpnBuilder<T> addOpenBracket() {
        mTokens.add(new RpnToken<T>(RpnToken.TYPE_OPEN_BRACKET));
        return this;
    }

    public RpnBuilder<T> addCloseBracket() {
        mTokens.add(new RpnToken<T>(RpnToken.TYPE_CLOSE_BRACKET));
        return this;
    }

}
