// Stand-in for Minecraft's level-based permission sets: op levels 0-4; a union keeps the higher level.
package net.minecraft.server.permissions;

public enum LevelBasedPermissionSet implements PermissionSet {
    ALL(0), MODERATOR(1), GAMEMASTER(2), ADMIN(3), OWNER(4);

    private final int level;

    LevelBasedPermissionSet(int level) { this.level = level; }

    public int level() { return level; }

    @Override
    public PermissionSet union(PermissionSet other) {
        return other instanceof LevelBasedPermissionSet o && o.level > level ? o : this;
    }
}
