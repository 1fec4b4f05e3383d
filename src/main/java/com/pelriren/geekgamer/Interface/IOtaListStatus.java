package com.pelriren.geekgamer.Interface;

import com.pelriren.geekgamer.bean.OTAListBean;

/** The answer to a firmware-list request; it may come on any thread. */
public interface IOtaListStatus {
    void downloadSuccess(OTAListBean bean);

    void downloadFailed(Throwable e);
}
