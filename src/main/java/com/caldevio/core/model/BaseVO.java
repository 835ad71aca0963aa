/*
 * Empty common supertype that lets HomeVO and ListenVO item lists hold different models.
 */
package com.caldevio.core.model;

public class BaseVO {
}
