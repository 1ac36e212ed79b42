package com.assaabloy.mobilekeys.api;

/**
 * The state of this phone as a credential holder.
 */
public class EndpointInfo {

    /**
     * Final and set once, so the value never changes after construction.
     */
    private final boolean personalized;

    public EndpointInfo(boolean personalized) {
        this.personalized = personalized;
    }

    /**
     * @return whether the phone holds mobile keys
     */
    public boolean isPersonalized() {
        return personalized;
    }
}
