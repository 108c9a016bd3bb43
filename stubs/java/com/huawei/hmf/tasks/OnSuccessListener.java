// Stand-in for Huawei's task API (com.huawei.hmf.tasks), which no registry serves: only the members the app calls.
package com.huawei.hmf.tasks;

public interface OnSuccessListener<TResult> {
	void onSuccess(TResult result);
}
