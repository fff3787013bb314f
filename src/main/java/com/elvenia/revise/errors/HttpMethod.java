/*
 * Names the four HTTP request methods as enum constants.
 */
package com.elvenia.revise.errors;

public enum HttpMethod { GET, POST, PUT, DELETE }
