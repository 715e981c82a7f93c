package com.jalrivio.ruskin.common;

public class ManagedObject {
}
