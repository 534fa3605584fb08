/*
 * Declares an empty final class in the VPN package with no members or behavior.
 */
package home.netsentry.vpn;

public final class VpnEngine$$ExternalSyntheticBackport0 {}
