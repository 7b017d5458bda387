/**
 * An army stack on the map: one or more unit kinds, each with a count. A save slot packs at most
 * seven kinds of at most seven units each, so no stack grows past that.
 */
public final class GameUnit {
    /** Player 0 to 3, or -1 for a neutral stack. */
    public byte owner;
    /** The kind that represents the stack on the map: the lowest kind id it holds. */
    public byte type;
    /** Total units over all kinds. */
    public byte size;
    /** 0 may act, 50 acted in place, otherwise the cell delta of its last move. */
    public byte moveDir;
    /** Cell the AI steers the stack to, -1 for none. */
    public byte target;
    public byte[] skills;
    public byte[] skillLevels;
    public Object pendingAnim;

    public GameUnit(int kind, int count, byte owner) {
        this.owner = owner;
        skills = new byte[] { (byte) kind };
        skillLevels = new byte[] { (byte) count };
        target = -1;
        finish();
    }

    /** Adds count units of kind, as a new entry when the stack has none of it. */
    public final void addSkill(int kind, int count) {
        for (int i = 0; i < skills.length; i++) {
            if (skills[i] == kind) {
                skillLevels[i] += count;
                return;
            }
        }
        int n = skills.length;
        byte[] kinds = new byte[n + 1];
        byte[] counts = new byte[n + 1];
        System.arraycopy(skills, 0, kinds, 0, n);
        System.arraycopy(skillLevels, 0, counts, 0, n);
        kinds[n] = (byte) kind;
        counts[n] = (byte) count;
        skills = kinds;
        skillLevels = counts;
    }

    /** Recomputes size and type from the kinds held. */
    public final void finish() {
        size = 0;
        for (int i = 0; i < skills.length; i++) {
            size += skillLevels[i];
            if (i == 0 || skills[i] < type) {
                type = skills[i];
            }
        }
    }

    /**
     * Removes one unit of kind; true when the stack is left empty. A neutral unit beaten by other
     * joins other, when other can take it.
     */
    public final boolean removeSkill(int kind, GameUnit other) {
        for (int i = 0; i < skills.length; i++) {
            if (skills[i] == kind) {
                if (owner == -1 && other != null) {
                    other.canTake(new GameUnit(kind, 1, owner), false);
                }
                if (--skillLevels[i] <= 0) {
                    int n = skills.length - 1;
                    byte[] kinds = new byte[n];
                    byte[] counts = new byte[n];
                    System.arraycopy(skills, 0, kinds, 0, i);
                    System.arraycopy(skillLevels, 0, counts, 0, i);
                    System.arraycopy(skills, i + 1, kinds, i, n - i);
                    System.arraycopy(skillLevels, i + 1, counts, i, n - i);
                    skills = kinds;
                    skillLevels = counts;
                }
                break;
            }
        }
        finish();
        return size == 0;
    }

    /**
     * Whether other may merge into this stack: 0 yes, 1 when the two hold more than seven kinds,
     * 2 when a kind would count more than seven. Unless dryRun, a merge takes place at 0.
     */
    public final int canTake(GameUnit other, boolean dryRun) {
        int kinds = skills.length;
        for (int j = 0; j < other.skills.length; j++) {
            boolean found = false;
            for (int i = 0; i < skills.length; i++) {
                if (skills[i] == other.skills[j]) {
                    found = true;
                    if (skillLevels[i] + other.skillLevels[j] > 7) {
                        return 2;
                    }
                }
            }
            if (!found) {
                if (other.skillLevels[j] > 7) {
                    return 2;
                }
                kinds++;
            }
        }
        if (kinds > 7) {
            return 1;
        }
        if (!dryRun) {
            for (int j = 0; j < other.skills.length; j++) {
                addSkill(other.skills[j], other.skillLevels[j]);
            }
            finish();
        }
        return 0;
    }

    /** The AI's rating of the stack: each unit weighs its kind's entry in weights. */
    public final int strength() {
        int sum = 0;
        for (int i = 0; i < skills.length; i++) {
            sum += skillLevels[i] * FontMenu.weights[skills[i]];
        }
        return sum;
    }
}
