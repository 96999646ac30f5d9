package com.ixredex.game.backgammon.exjni;

class Elo {
    /**
     * Logistic curve whose spread shrinks as matchLength grows. Equal ratings give 0.5 for any
     * matchLength.
     */
    private static double winProb(double a, double b, int matchLength) {
        double swappedProb = 1.0 / (1.0 + Math.pow(10, ((a - b) * (Math.sqrt(matchLength) / 2000))));
        return 1.0 - swappedProb;
    }

    private static double matchValue(int matchLength) {
        // K-factor growing with match length, e.g. 16 gives 16.
        return 4 * Math.sqrt(matchLength);
    }

    /**
     * Returns the new rating of the player rated elo; losing lowers it. Example: equal ratings,
     * matchLength=16, won: +8.
     */
    static double newElo(boolean won, double elo, double opponentElo, int matchLength) {
        double result;
        if (won) {
            double probability = winProb(elo, opponentElo, matchLength);
            result = elo + matchValue(matchLength) * (1.0 - probability);
        } else {
            double probability = winProb(opponentElo, elo, matchLength);
            result = elo - matchValue(matchLength) * (1.0 - probability);
        }
        return result;
    }
}
