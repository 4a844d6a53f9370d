/*
 * Marker interface with no members, the type Badge.GetBadgeInfo returns.
 */
package pelnoza.zreader.zblelib.Lib.Stamp;

public interface BadgeInfo {
}
