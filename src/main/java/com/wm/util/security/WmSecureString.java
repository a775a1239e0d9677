package com.wm.util.security;

public class WmSecureString {
}
