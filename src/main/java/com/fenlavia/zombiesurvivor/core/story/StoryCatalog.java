/*
 * Defines the fixed story content as constants: five chapters, each with asset paths, a briefing
 * line, boss presentation and spawn values, and an ordered objective list. Objectives can only be
 * created through the private objective helper, and chapters only inside the CHAPTERS initialiser,
 * so the table is the complete set. Every chapter lists three objectives, and its last one is
 * DEFEAT_BOSS. Chapter numbers run 1 to 5 in array order, the same range
 * StoryRenderProfile.forChapter accepts.
 */
package com.fenlavia.zombiesurvivor.core.story;

/** Static story content: chapters, bosses and their objectives. */
public final class StoryCatalog {
    public static final String STORY_TITLE = "寂海防线";

    /**
     * Only tags objectives; this class attaches no behaviour to any value.
     */
    public enum ObjectiveType { REACH, SEARCH, ACTIVATE, DEFEND, ESCAPE, DEFEAT_BOSS }

    /**
     * One step of a chapter: a type, a short label, a world position and a dialogue line tied to
     * that step.
     */
    public static final class Objective {
        public final ObjectiveType type;
        public final String text;
        /**
         * worldX and worldY form a plane position; across the catalogue x spans -10.5 to 9.5 and y
         * spans -6.5 to 6.5.
         */
        public final float worldX;
        public final float worldY;
        public final String dialogue;

        /**
         * Private, so Objective instances come only from StoryCatalog.objective.
         */
        private Objective(ObjectiveType type, String text, float worldX, float worldY, String dialogue) {
            this.type = type; this.text = text; this.worldX = worldX; this.worldY = worldY; this.dialogue = dialogue;
        }
    }

    /**
     * Everything one chapter needs, from its map and scene files to its boss values and its
     * objectives.
     */
    public static final class Chapter {
        /**
         * Equals the chapter's index in CHAPTERS plus one.
         */
        public final int number;
        public final String title;
        public final String mapPath;
        public final String scenePath;
        public final String brief;
        public final String bossName;
        public final String bossModelPath;
        public final String bossLore;
        /**
         * Six hex digits with no leading '#', the same form StoryRenderProfile stores its colours
         * in.
         */
        public final String bossAccentHex;
        /**
         * Scale, half size and height are tuned per boss. For example, chapter 3 has the largest
         * scale (1.20) and half size (0.90) but the lowest height (0.95).
         */
        public final float bossScale;
        public final float bossHalfSize;
        public final float bossHeight;
        /**
         * Spawn coordinates share the objective coordinate plane; in chapters 2 to 5 they equal
         * the DEFEAT_BOSS objective's position.
         */
        public final float bossSpawnX;
        public final float bossSpawnY;
        /**
         * Filled from the constructor's varargs in the order listed; each chapter passes three
         * entries.
         */
        public final Objective[] objectives;

        private Chapter(int number, String title, String mapPath, String scenePath, String brief,
                        String bossName, String bossModelPath, String bossLore, String bossAccentHex,
                        float bossScale, float bossHalfSize, float bossHeight,
                        float bossSpawnX, float bossSpawnY, Objective... objectives) {
            this.number = number; this.title = title; this.mapPath = mapPath; this.scenePath = scenePath;
            this.brief = brief; this.bossName = bossName; this.bossModelPath = bossModelPath; this.bossLore = bossLore;
            this.bossAccentHex = bossAccentHex;
            this.bossScale = bossScale; this.bossHalfSize = bossHalfSize; this.bossHeight = bossHeight;
            this.bossSpawnX = bossSpawnX; this.bossSpawnY = bossSpawnY;
            this.objectives = objectives;
        }
    }

    /**
     * Entries are written in chapter order, so CHAPTERS[n - 1] is chapter n. Map and scene paths
     * are relative asset paths that follow the pattern story/maps or story/scenes, then
     * chapter-N-name.
     */
    public static final Chapter[] CHAPTERS = new Chapter[] {
            new Chapter(1, "格林河芦苇农场",
                    "story/maps/chapter-1-farm.txt", "story/scenes/chapter-1-farm.glb",
                    "玛拉: 找到信号源，清理农场。", "芦收者",
                    "models/characters/boss-reed-harvester-v2.glb",
                    "前农场主把失踪者名册接入收割机，寂海借机器记住了每个人的声音。",
                    "5EB88A", 1.18f, 0.78f, 1.55f, 10.5f, 7.5f,
                    objective(ObjectiveType.REACH, "找到失声电台", -10.5f, 6.5f, "通讯：电台仍在发射。"),
                    objective(ObjectiveType.SEARCH, "取回失踪名册", 0.5f, 0.5f, "通讯：所有名字都有同一道潮痕。"),
                    objective(ObjectiveType.DEFEAT_BOSS, "消灭芦收者", 9.5f, 6.5f, "警告：别回应它模仿的声音。")),
            new Chapter(2, "海堤七号换乘站",
                    "story/maps/chapter-2-station.txt", "story/scenes/chapter-2-station.glb",
                    "玛拉: 搜索站台，恢复信号。", "末班站长",
                    "models/characters/boss-last-stationmaster-v2.glb",
                    "站长拒绝承认疏散已经失败，仍用自己的身体维持一张永不发车的时刻表。",
                    "E25B4D", 1.16f, 0.72f, 1.68f, 9.5f, -6.5f,
                    objective(ObjectiveType.SEARCH, "搜索遗弃站台", -9.5f, 4.5f, "通讯：末班车没有乘客。"),
                    objective(ObjectiveType.ACTIVATE, "启动信号亭", -0.5f, 0.5f, "通讯：七号线通往海底。"),
                    objective(ObjectiveType.DEFEAT_BOSS, "终止末班时刻表", 9.5f, -6.5f, "警告：站长正在封锁出口。")),
            new Chapter(3, "白盐检查站公路",
                    "story/maps/chapter-3-highway.txt", "story/scenes/chapter-3-highway.glb",
                    "玛拉: 穿过检查站，守住转播车。", "白色车队",
                    "models/characters/boss-white-convoy-v2.glb",
                    "感染者运输车从来没有驾驶员；应急频率本身就是方向盘。",
                    "D6AA42", 1.20f, 0.90f, 0.95f, 9.5f, -6.5f,
                    objective(ObjectiveType.REACH, "突破坍塌检查站", -8.5f, 2.5f, "通讯：盐层正在苏醒。"),
                    objective(ObjectiveType.DEFEND, "守住转播车", 0.5f, 0.5f, "通讯：坚持二十四秒。"),
                    objective(ObjectiveType.DEFEAT_BOSS, "拦截白色车队", 9.5f, -6.5f, "警告：没有驾驶员，车队仍在加速。")),
            new Chapter(4, "北岬气象观测塔",
                    "story/maps/chapter-4-tower.txt", "story/scenes/chapter-4-tower.glb",
                    "玛拉: 反转压力锁，关闭风暴核心。", "活气压计",
                    "models/characters/boss-living-barometer-v2.glb",
                    "首席气象员把自己的肺接入校准舱，塔从此用他的呼吸预测风暴。",
                    "44D7E8", 1.12f, 0.84f, 1.58f, 9.5f, -5.5f,
                    objective(ObjectiveType.ACTIVATE, "反转下层压力锁", -10.5f, -6.5f, "通讯：这座塔把天空认在脚下。"),
                    objective(ObjectiveType.REACH, "进入预报核心", 0.5f, 1.5f, "通讯：雨正沿楼梯向上坠落。"),
                    objective(ObjectiveType.DEFEAT_BOSS, "击碎活气压计", 9.5f, -5.5f, "警告：风暴程序已经启动。")),
            new Chapter(5, "圣布里吉德广播圣堂",
                    "story/maps/chapter-5-cathedral.txt", "story/scenes/chapter-5-cathedral.glb",
                    "玛拉: 接通祭坛，把真正频率打出去。", "静默司祭",
                    "models/characters/boss-silent-priest-v2.glb",
                    "司祭曾压下第一份警报，他的无声圣歌最终成为寂海的载波。",
                    "9A78CF", 1.17f, 0.72f, 1.76f, 0.5f, 4.5f,
                    objective(ObjectiveType.REACH, "穿过破损耳堂", -9.5f, 0.5f, "通讯：钟在无声地震动。"),
                    objective(ObjectiveType.ACTIVATE, "启动广播祭坛", 0.5f, 0.5f, "通讯：信号从这里开始。"),
                    objective(ObjectiveType.DEFEAT_BOSS, "终止静默圣歌", 0.5f, 4.5f, "警告：司祭正在召回寂海。"))
    };

    /**
     * Private, so the class is only a holder for constants and is never instantiated.
     */
    private StoryCatalog() {}

    /**
     * Short factory that keeps the CHAPTERS initialiser compact and is the only way to build an
     * Objective.
     */
    private static Objective objective(ObjectiveType type, String text, float x, float y, String dialogue) {
        return new Objective(type, text, x, y, dialogue);
    }
}
