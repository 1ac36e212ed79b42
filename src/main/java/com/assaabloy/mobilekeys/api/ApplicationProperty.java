package com.assaabloy.mobilekeys.api;

/**
 * A property of the host application that it hands to the library; nothing reads a member yet.
 */
public interface ApplicationProperty {
}
