/*
 * Static tuning formulas for a puzzle game: hint count, time limit, delay, bonus count and a
 * random chance roll. Most formulas start from a value chosen by grid type, return it unchanged
 * for premium players, and otherwise scale it by the ratio or count argument and clamp it. In
 * getHintCount and getDelayMillis an unlisted grid value gets the Grid_4 figures.
 */
package app.config;

import com.callevex.ai.puzzle.ui.view.PuzzleView;

import kotlin.random.Random;

public final class PuzzleBalance {

    public static final PuzzleBalance INSTANCE;

    private PuzzleBalance() {
    }

    public static int getHintCount(int grid, boolean isPremium, float ratio) {
        float baseValue;
        int count;
        if (grid == PuzzleView.PuzzleType.Grid_4.value || grid == PuzzleView.PuzzleType.Grid_9.value) {
            count = 1;
        } else if (grid == PuzzleView.PuzzleType.Grid_16.value) {
            count = 5;
        } else if (grid == PuzzleView.PuzzleType.Grid_36.value) {
            count = 15;
        } else if (grid == PuzzleView.PuzzleType.Grid_64.value) {
            count = 25;
        } else if (grid == PuzzleView.PuzzleType.Grid_100.value) {
            count = 40;
        } else if (grid == PuzzleView.PuzzleType.Grid_144.value) {
            count = 60;
        } else if (grid == PuzzleView.PuzzleType.Grid_225.value) {
            count = 90;
        } else if (grid == PuzzleView.PuzzleType.Grid_400.value) {
            count = 120;
        } else {
            count = 1;
        }
        // Premium players get the full table count.
        if (isPremium) {
            return count;
        }
        // Any ratio above 0.4 counts as 1, so the free result tops out at half the table count.
        if (ratio > 0.4F) {
            baseValue = 1.0F;
        } else {
            baseValue = ratio;
        }
        // Free players get at most count / 2 and at least 1. For example, Grid_36 (15) with ratio
        // 0.2 gives (int) 1.5 = 1, and with ratio 0.5 gives min(7, 7) = 7. A zero or negative
        // ratio still yields 1.
        return Math.max(1, Math.min((int) (count * baseValue / 2), count / 2));
    }


    /**
     * Level 1 or below gives 30. Each level adds 15 up to 10 (165), 30 up to 20 (465), 60 up to 40
     * (1665) and 120 up to 80 (6465). After that, each level adds a tenth, compounding, up to
     * Integer.MAX_VALUE.
     */
    public static int getTimeLimit(int level) {
        int finalTime = 30;
        for (int step = 2; step <= level; step++) {
            if (step <= 10) {
                finalTime += 15;
            } else if (step <= 20) {
                finalTime += 30;
            } else if (step <= 40) {
                finalTime += 60;
            } else if (step <= 80) {
                finalTime += 120;
            } else {
                // Capped at Integer.MAX_VALUE - finalTime so the sum cannot overflow. For example,
                // level 81 gives 6465 + 646 = 7111, using integer division.
                finalTime += Math.min(finalTime / 10, Integer.MAX_VALUE - finalTime);
            }
        }
        return finalTime;
    }

    public static long getDelayMillis(int grid, boolean isPremium, float ratio) {
        long delay;
        if (grid == PuzzleView.PuzzleType.Grid_4.value) {
            delay = 2000;
        } else if (grid == PuzzleView.PuzzleType.Grid_9.value) {
            delay = 3000;
        } else if (grid == PuzzleView.PuzzleType.Grid_16.value) {
            delay = 4000;
        } else if (grid == PuzzleView.PuzzleType.Grid_36.value) {
            delay = 6000;
        } else if (grid == PuzzleView.PuzzleType.Grid_64.value) {
            delay = 10000;
        } else if (grid == PuzzleView.PuzzleType.Grid_100.value) {
            delay = 30000;
        } else if (grid == PuzzleView.PuzzleType.Grid_144.value) {
            delay = 40000;
        } else if (grid == PuzzleView.PuzzleType.Grid_225.value) {
            delay = 50000;
        } else if (grid == PuzzleView.PuzzleType.Grid_400.value) {
            delay = 60000;
        } else {
            delay = 2000;
        }
        if (isPremium) {
            // nextFloat is in [0, 1), so premium play cuts up to just under 50% and free play up
            // to just under 20%. Each cast truncates to whole milliseconds.
            delay = (long) (delay * (1.0F - Random.Default.nextFloat() * 0.5F));
        } else {
            delay = (long) (delay * (1.0F - Random.Default.nextFloat() * 0.2F));
        }
        // Higher ratios allow a larger random reduction
        if (ratio > 0.9) {
            delay = (long) (delay * (1.0F - Random.Default.nextFloat() * 0.4F));
        } else if (ratio > 0.8) {
            delay = (long) (delay * (1.0F - Random.Default.nextFloat() * 0.25F));
        } else if (ratio > 0.5) {
            delay = (long) (delay * (1.0F - Random.Default.nextFloat() * 0.1F));
        }
        // Floor of 1500 ms. For example, Grid_4 at 2000 cut by 45% and then by 40% gives 660,
        // which is returned as 1500.
        return Math.max(delay, 1500L);
    }


    public static int getBonusCount(int grid, boolean isPremium, float count) {
        int input = GameRules.INSTANCE.getGridDifficulty(grid);
        // Premium returns the difficulty value as is, even if it is below 1.
        if (isPremium) {
            return input;
        }
        if (count < 0.05F) {
            return 1;
        }
        // Scales the difficulty by count and clamps the result to at least 1 and at most the
        // difficulty. For example, difficulty 10 with count 0.35 gives 3, and with count 2 gives
        // 10.
        return Math.max(1, Math.min((int) (count * input), input));

    }

    /**
     * Chances below 0.7 always pass. Chances from 0.7 up to 0.9 pass about 70% of the time, and
     * 0.9 or more, or NaN, pass about 20%.
     */
    public static boolean rollChance(float chance) {
        if (chance < 0.7) {
            return true;
        } else if (chance < 0.9) {
            return Random.Default.nextFloat() > 0.3F;
        } else {
            return Random.Default.nextFloat() < 0.2F;
        }
    }

    static {
        INSTANCE = new PuzzleBalance();
    }
}
