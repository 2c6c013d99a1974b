// Stand-in for Huawei HMS's Task (hmf tasks): the result of an HMS call that ends later. Only the
// members the SDK calls.
package com.huawei.hmf.tasks;

public abstract class Task<TResult> {

    public abstract boolean isComplete();

    public abstract boolean isSuccessful();

    public abstract TResult getResult();

    public abstract Exception getException();
}
