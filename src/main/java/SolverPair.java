/**
 * Owns two Guessers, created up front. configure links them to each other as kinds 0 and 1 and
 * stores the board size that reset passes on. reset reinitialises only the first solverCount of
 * them, so the kind-1 random code is made only when solverCount is 2. After reset,
 * getCurrentSolver returns the first Guesser.
 */
public final class SolverPair {
	public int kind;
	public int pegs;
	public int colors;
	public int historyLimit;
	private Guesser[] solvers = new Guesser[2];
	private int solverCount;
	private int current;
	public boolean active;

	public SolverPair( Screens s ) {
		for( int i = 2; --i >= 0; ) {
			solvers[i] = new Guesser( s );
		}
	}

	public final void configure( int kind, int solverCount, int pegs, int colors, int historyLimit ) {
		this.kind = kind;
		this.solverCount = solverCount;
		solvers[0].link( 0, solvers[1] );
		solvers[1].link( 1, solvers[0] );
		this.pegs = pegs;
		this.colors = colors;
		this.historyLimit = historyLimit;
		active = true;
	}

	public final void stop() {
		active = false;
	}

	public final void reset( boolean allowRepeats ) {
		for( int i = solverCount; --i >= 0; ) {
			solvers[i].reset( null, pegs, colors, historyLimit, allowRepeats );
		}
		current = 0;
	}

	public final Guesser getCurrentSolver() {
		return solvers[current];
	}
}
