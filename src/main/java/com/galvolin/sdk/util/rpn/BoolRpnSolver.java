/*
 * Evaluates boolean RPN expressions by giving RpnSolver non-short-circuit AND and OR, and reports
 * false wherever the base solver yields null.
 */
package com.galvolin.sdk.util.rpn;

import android.support.annotation.NonNull;

public class BoolRpnSolver extends RpnSolver<Boolean> {

    public BoolRpnSolver() {
        super();
    }

    public BoolRpnSolver(@NonNull String id) {
        super(id);
    }

    @Override
    protected Boolean makeAnd(@NonNull Boolean token1, @NonNull Boolean token2) {
        return token1 & token2;
    }

    @Override
    protected Boolean makeOr(@NonNull Boolean token1, @NonNull Boolean token2) {
        return token1 | token2;
    }

    @NonNull
    @Override
    public Boolean solve() {
        Boolean res = super.solve();
        // A null base result, from an empty or unbalanced stack, becomes false.
        return res != null && res;
    }

}
