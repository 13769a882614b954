package com.norrora.commons.log.enuns;

/**
 * Enumerator with all type of Environment stages.
 */
public enum EStages {

	/**
	 * Ordinals follow this order, so reordering changes ordinal() and compareTo() results.
	 */
	DEVELOPMENT, STAGING, PRODUCTION, UNITTEST;

}
