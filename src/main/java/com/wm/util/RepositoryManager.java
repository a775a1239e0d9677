package com.wm.util;

public class RepositoryManager {
}
