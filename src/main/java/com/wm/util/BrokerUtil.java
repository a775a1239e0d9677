package com.wm.util;

public class BrokerUtil {
}
