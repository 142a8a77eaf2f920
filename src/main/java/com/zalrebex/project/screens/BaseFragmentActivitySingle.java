package com.zalrebex.project.screens;

/**
 * The same host as BaseFragmentActivity, declared in the manifest as a single instance so that
 * opening it again reuses the one already on the stack.
 */
public class BaseFragmentActivitySingle extends BaseFragmentActivity {
}
