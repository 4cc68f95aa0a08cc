// Stand-in for the OpenFeint game network's delegate, which the game subclasses empty.
package com.openfeint.api;

public class OpenFeintDelegate {
}
