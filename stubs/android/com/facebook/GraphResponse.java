// Stand-in for the Facebook SDK's GraphResponse (Graph service, not rebuilt): a type only.
package com.facebook;

public class GraphResponse {
}
