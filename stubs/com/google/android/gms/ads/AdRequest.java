// Stand-in for the Google Mobile Ads SDK's AdRequest, which no registry here serves: an empty
// request that the stand-in AdView takes. Ad services are not rebuilt.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
