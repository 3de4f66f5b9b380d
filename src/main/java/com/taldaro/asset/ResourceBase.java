/*
 * Common getters that GameAsset.fromResources reads to turn any resource subtype into a GameAsset.
 */
package com.taldaro.asset;

public abstract class ResourceBase {

    public abstract String getType();
    public abstract String getId();
    public abstract int getVersion();
    public abstract String getExtra();
    public abstract String getConfigJson();
}
