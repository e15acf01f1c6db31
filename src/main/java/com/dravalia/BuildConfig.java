package com.dravalia;

public final class BuildConfig {
}
