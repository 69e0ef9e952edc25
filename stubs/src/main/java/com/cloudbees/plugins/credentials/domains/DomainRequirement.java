// Stand-in for the Jenkins credentials plug-in, which Maven Central does not serve: only what the plug-in calls.
package com.cloudbees.plugins.credentials.domains;

/** Something a credential's domain must allow, such as a host. */
public class DomainRequirement {}
