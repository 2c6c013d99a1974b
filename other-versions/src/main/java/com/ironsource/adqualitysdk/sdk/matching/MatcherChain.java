/*
 * Checks an invocation against an optional type test. If that passes and a next handler is set, it
 * hands the invocation to that handler, placed first in the parameter list. Builder fills a single
 * chain, and each type method replaces the earlier matcher, so only the last one set applies. The
 * three matchers differ in what they compare: the runtime target object, or the descriptor's type,
 * either exactly or by assignability.
 */
package com.ironsource.adqualitysdk.sdk.matching;

import java.util.ArrayList;
import java.util.List;

public final class MatcherChain {

    public TypeMatcher matcher;
    public MatchHandler next;


    /**
     * A null matcher or a null next counts as a pass, so with both null every invocation matches.
     */
    public final boolean matches(Invocation invocation, Context2 context, Trigger trigger, List<Object> list) {

        if (matcher != null) {
            if (!matcher.matches(invocation))
                return false;
        }

        if (next != null) {
            // the invocation itself is passed on as the first parameter
            List<Object> pathParams = new ArrayList<>(list);
            pathParams.add(0, invocation);
            return next.matches(context, trigger, pathParams).isMatched();
        }

        return true;
    }

    public static final class InstanceOfMatcher extends TypeMatcher {

        public InstanceOfMatcher(Class type) {
            super(type);
        }

        @Override
        public final boolean matches(Invocation invocation) {
            // Checks the runtime target object, so a subclass instance passes, and a null target
            // fails because isInstance returns false for null.
            return type.isInstance(invocation.getTarget());
        }
    }

    public static final class ExactTypeMatcher extends TypeMatcher {

        public ExactTypeMatcher(Class type) {
            super(type);
        }

        @Override
        public final boolean matches(Invocation invocation) {
            // Uses equality only, so a subclass of type fails here.
            return type.equals(invocation.getDescriptor().getType());
        }
    }

    public static final class AssignableTypeMatcher extends TypeMatcher {

        public AssignableTypeMatcher(Class type) {
            super(type);
        }

        @Override
        public final boolean matches(Invocation invocation) {
            // Passes when the descriptor type is type itself or any subtype of it.
            return type.isAssignableFrom(invocation.getDescriptor().getType());
        }
    }

    public static abstract class TypeMatcher {
        public Class type;

        public TypeMatcher(Class type) {
            this.type = type;
        }

        public abstract boolean matches(Invocation invocation);
    }


    public static final class Builder {

        public MatcherChain matcherChain;

        public Builder() {
            matcherChain = new MatcherChain();
        }

        public final Builder exactType(Class type) {
            matcherChain.matcher = new ExactTypeMatcher(type);
            return this;
        }

        public final Builder instanceOf(Class type) {
            matcherChain.matcher = new InstanceOfMatcher(type);
            return this;
        }

        public final Builder assignableFrom(Class type) {
            matcherChain.matcher = new AssignableTypeMatcher(type);
            return this;
        }

        public final Builder setNext(MatchHandler matchHandler) {
            matcherChain.next = matchHandler;
            return this;
        }

        /**
         * Returns the same instance the builder keeps editing, so later builder calls change an
         * already built chain.
         */
        public final MatcherChain build() {
            return matcherChain;
        }
    }

}
