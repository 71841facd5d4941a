package com.obroro.apphostredirect.enumeration;

import java.util.stream.Stream;

/**
 * Package repositories. The name is the first label of the baseurl host in
 * /etc/yum.repos.d/iphost.repo; the url is the script that points iphost.repo at the repository.
 */
public enum ERepository {
    STABLE("rpm", "http://rpm.vendor.example/134/setup"),
    TEST("rpm-test", "http://rpm-test.vendor.example/134/setup");

    private final String name;

    private final String url;

    private ERepository(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return this.name;
    }

    public String getUrl() {
        return this.url;
    }

    /**
     * Matches the repository name exactly; an unknown or null name returns null.
     */
    public static ERepository getEnum(String name) {
        return Stream.of(values())
                .filter(e -> e.getName().equals(name))
                .findAny()
                .orElse(null);
    }
}
