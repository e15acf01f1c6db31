/*
 * Stand-in for the Parse backend (see Backend): a stored file; the data file's files lie beside it.
 */
package com.parse;

public class ParseFile {
    private final String url;

    ParseFile(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
