package com.pelriren.geekgamer.Interface;

import com.pelriren.geekgamer.bean.OTAListBean;

/** A firmware version the user picked to flash. */
public interface IOtaUdate {
    void update(OTAListBean.OtaBean bean);
}
