package com.mibeno.theweeklyapp.android.data.job;

/**
 * Job success or fail
 * 
 */
enum JobResult {
	SUCCESS, FAILED
}
