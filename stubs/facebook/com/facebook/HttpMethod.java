package com.facebook;

/**
 * Stand-in for the Facebook SDK 3.x HttpMethod: the methods a graph request can use.
 */
public enum HttpMethod {
	GET, POST, DELETE
}
