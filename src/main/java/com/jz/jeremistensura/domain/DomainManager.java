package com.jz.jeremistensura.domain;

/** Learnable Domains, Domain Clash and refinement. */
public final class DomainManager {
    private DomainManager() {}

    public static void init() {
    }
}
