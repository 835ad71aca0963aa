/*
 * Empty BaseVO subtype that adds no fields or methods.
 */
package com.caldevio.core.model;

public class AddVO extends BaseVO {
}
