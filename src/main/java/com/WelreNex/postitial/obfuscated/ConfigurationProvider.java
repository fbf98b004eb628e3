/*
 * Builds the configuration when asked, and may throw; Postitial.init passes one as a lambda.
 */
package com.WelreNex.postitial.obfuscated;

interface ConfigurationProvider {
    PostitialConfiguration provide() throws Exception;
}
