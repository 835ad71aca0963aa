/*
 * Defines HTTP-style status codes as constants and maps a code to a short description through an
 * instance method, so a caller needs an instance to format a code.
 */
package com.caldevio.core.service;

public class ErrorDefs
{
    // 200
    public static final int S_OK = 200;
    // 304 请求内容无变更
    public static final int E_CONTENT_NO_CHANGED = 304;
    // 400 请求参数错误
    public static final int E_INVALID_PARAMETERS = 400;
    // 401 身份认证失败
    public static final int E_AUTH_FAILED = 401;
    // 404 请求的内容不存在
    public static final int E_CONTENT_NO_EXIST = 404;
    // 406 content-type错误
    public static final int E_CONTENT_TYPE = 406;
    // 500 服务器错误
    public static final int E_SERVER = 500;
    /**
     * 根据特指错误码返回错误码描述.
     * 
     * @param errCode
     *            错误码
     * @return 错误码描述.
     */
    public String formatErrorCode(int errCode)
    {
        // Any code outside the seven constants, e.g. 403, matches no case and returns this
        // unknown-error text.
        String errDesc = "未知错误";
        switch (errCode)
        {
            case S_OK:
                // Success alone maps to English text; every other listed code maps to a Chinese
                // description.
                errDesc = "success";
                break;
            case E_CONTENT_NO_CHANGED:
                errDesc = "请求内容无变更";
                break;
            case E_INVALID_PARAMETERS:
                errDesc = "请求参数错误";
                break;
            case E_AUTH_FAILED:
                errDesc = "身份认证失败 身份认证过期";
                break;
            case E_CONTENT_NO_EXIST:
                errDesc = "请求内容不存在";
                break;
            case E_CONTENT_TYPE:
                errDesc = "Content-type错误";
                break;
            case E_SERVER:
                errDesc = "服务器错误";
                break;
            default:
                break;
        }
        return errDesc;
    }
}
