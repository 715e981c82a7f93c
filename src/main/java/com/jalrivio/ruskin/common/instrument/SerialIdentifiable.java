package com.jalrivio.ruskin.common.instrument;

public interface SerialIdentifiable {

	String getSerialID();
}
