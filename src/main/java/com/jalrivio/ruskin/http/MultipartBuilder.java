package com.jalrivio.ruskin.http;

public class MultipartBuilder {
}
