// Stand-in for the Facebook SDK's AccessToken (sign-in service, not rebuilt): a type only, never issued.
package com.facebook;

public class AccessToken {
}
