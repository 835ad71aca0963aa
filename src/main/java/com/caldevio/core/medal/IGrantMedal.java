package com.caldevio.core.medal;

/**
 * 发放勋章逻辑
 */
public interface IGrantMedal {
    /**
     * 根据勋章获取条件设置，发放勋章
     * 若获取勋章，则返回勋章id，否则，返回0
     * @param condition
     * @param medalId
     * @return 勋章id
     */
    public long grantMedal(Condition condition, long medalId);
}
