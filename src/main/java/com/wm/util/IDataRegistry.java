package com.wm.util;

public class IDataRegistry {
}
