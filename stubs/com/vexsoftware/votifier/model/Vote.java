// Stand-in for Votifier's Vote: who voted, on which site, when (seconds, as text)
package com.vexsoftware.votifier.model;

public class Vote {
	private String username, serviceName, timeStamp;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}
}
