package com.ixredex.game.backgammon.exjni;

class Elo {
    /**
     * Logistic curve whose spread shrinks as r grows. Equal ratings give 0.5 for any r.
     */
    private static double winProb(double a, double b, int r) {
        double swappedProb = 1.0 / (1.0 + Math.pow(10, ((a - b) * (Math.sqrt(r) / 2000))));
        return 1.0 - swappedProb;
    }

    private static double matchValue(int r) {
        // K-factor growing with match length, e.g. r=16 gives 16.
        return 4 * Math.sqrt(r);
    }

    /**
     * Always returns green's new rating; red winning lowers it. Example: equal ratings, rolls=16,
     * green wins: +8.
     */
    static double newElo(boolean greenPlayer, double greenElo, double redElo, int rolls) {
        double result;
        if (greenPlayer) {
            double probability = winProb(greenElo, redElo, rolls);
            result = greenElo + matchValue(rolls) * (1.0 - probability);
        } else {
            double probability = winProb(redElo, greenElo, rolls);
            result = greenElo - matchValue(rolls) * (1.0 - probability);
        }
        return result;
    }
}
