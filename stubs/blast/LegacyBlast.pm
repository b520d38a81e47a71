# LegacyBlast.pm: the part shared by the blastall and blastpgp stand-ins (legacy NCBI BLAST 2.x
# commands over Debian's BLAST+), written for this project. It runs a BLAST+ program with XML
# output (-outfmt 5), reads that XML and writes it again in the legacy layouts the project reads:
#   view 6 (-m 6): the flat query-anchored report with blunt ends (util.MyBlastParser): summary
#       lines with integer bit scores, then blocks of 60 columns, the query row labelled QUERY,
#       one row a hit in summary order (its HSPs that don't overlap on the query share the row),
#       blocks separated by one blank line, the last block followed by the "  Database:" line;
#   view 0 (no -m): the pairwise report (BioJava's BlastLikeSAXParser);
#   view 7 (-m 7): BLAST+'s XML without its DOCTYPE line (no DTD to fetch), the program named
#       as the legacy command names it (blastp, not psiblast), protein frames 1 as the legacy
#       XML gives them, not 0 (BioJava's BlastXMLParserFacade).
# A PSI-BLAST report gives each round under "Results from round N"; from round 2 on the summary
# is split into "Sequences used in model and found again:" (hits of the round before within the
# inclusion e-value) and "Sequences not found previously or not previously below threshold:".
package LegacyBlast;
use strict;
use warnings;
use File::Temp qw(tempdir);

# the version named in report headers: one that BioJava's BLAST text parser knows
our $VERSION_LINE = '2.2.18 [BLAST+ underneath]';
my $WIDTH = 60;

# Reads legacy options: "-x value" or "-xvalue" (e.g. -m6, -FF, -b1000). Returns a hash.
sub options {
	my @args = @_;
	my %opt;
	while (@args) {
		my $arg = shift @args;
		if ($arg eq '-version') { $opt{version} = 1; next }
		die "unknown argument $arg\n" unless $arg =~ /^-(\w)(.*)$/;
		my ($key, $value) = ($1, $2);
		$value = shift @args if $value eq '';
		die "option -$key needs a value\n" unless defined $value;
		$opt{$key} = $value;
	}
	return \%opt;
}

# The BLAST+ options shared by blastall and blastpgp; $filter is the legacy default of -F.
sub common_args {
	my ($opt, $filter) = @_;
	die "need -d database and -i query file\n" unless defined $opt->{d} && defined $opt->{i};
	my @cmd = ('-db', $opt->{d}, '-query', $opt->{i}, '-outfmt', 5);
	push @cmd, '-evalue', $opt->{e} if defined $opt->{e};
	push @cmd, '-num_threads', $opt->{a} if defined $opt->{a};
	push @cmd, '-matrix', $opt->{M} if defined $opt->{M};
	push @cmd, '-gapopen', $opt->{G} if defined $opt->{G};
	push @cmd, '-gapextend', $opt->{E} if defined $opt->{E};
	my $f = defined $opt->{F} ? $opt->{F} : $filter;
	push @cmd, '-seg', ($f =~ /^F/i ? 'no' : 'yes');
	my $max = 0;
	for my $k ('b', 'v') { $max = $opt->{$k} if defined $opt->{$k} && $opt->{$k} > $max }
	push @cmd, '-max_target_seqs', $max if $max;
	return @cmd;
}

# Runs BLAST+ (program and its options); returns the XML text. Dies when BLAST+ fails.
sub run_xml {
	my @cmd = @_;
	my $dir = tempdir(CLEANUP => 1);
	my $xml = "$dir/out.xml";
	system(@cmd, '-out', $xml) == 0 or die "$cmd[0] failed (exit " . ($? >> 8) . ")\n";
	open(my $in, '<', $xml) or die "no output from $cmd[0]\n";
	local $/;
	my $text = <$in>;
	close $in;
	return $text;
}

sub unescape {
	my $s = shift;
	$s =~ s/&lt;/</g; $s =~ s/&gt;/>/g; $s =~ s/&quot;/"/g; $s =~ s/&apos;/'/g; $s =~ s/&amp;/&/g;
	return $s;
}

# BLAST+ XML (one element a line) into {query, query_len, db, matrix, gap_open, gap_extend,
# rounds => [{num, converged, db_num, db_len, lambda, kappa, entropy, hits => [{def, len,
# hsps => [{bits, score, evalue, qfrom, qto, hfrom, hto, ident, pos, gaps, alen, qseq, hseq,
# mid}]}]}]}.
sub parse_xml {
	my $text = shift;
	my %run = (rounds => []);
	my ($round, $hit, $hsp);
	for my $line (split /\n/, $text) {
		next unless $line =~ m{^\s*<([\w-]+)>(.*)</\1>\s*$} || $line =~ m{^\s*<([\w-]+)>\s*$};
		my ($tag, $value) = ($1, defined $2 ? unescape($2) : undef);
		if ($tag eq 'Iteration') { $round = {hits => []}; push @{$run{rounds}}, $round }
		elsif ($tag eq 'Hit') { $hit = {hsps => []}; push @{$round->{hits}}, $hit }
		elsif ($tag eq 'Hsp') { $hsp = {}; push @{$hit->{hsps}}, $hsp }
		elsif (!defined $value) { next }
		elsif ($tag eq 'BlastOutput_query-def') { $run{query} = $value }
		elsif ($tag eq 'BlastOutput_query-len') { $run{query_len} = $value }
		elsif ($tag eq 'BlastOutput_db') { $run{db} = $value }
		elsif ($tag eq 'Parameters_matrix') { $run{matrix} = $value }
		elsif ($tag eq 'Parameters_gap-open') { $run{gap_open} = $value }
		elsif ($tag eq 'Parameters_gap-extend') { $run{gap_extend} = $value }
		elsif ($tag eq 'Iteration_iter-num') { $round->{num} = $value }
		elsif ($tag eq 'Iteration_message') { $round->{converged} = 1 if $value =~ /CONVERGED/ }
		elsif ($tag =~ /^Statistics_(db-num|db-len|lambda|kappa|entropy)$/) {
			(my $key = $1) =~ s/-/_/;
			$round->{$key} = $value;
		}
		elsif ($tag eq 'Hit_def') { $hit->{def} = $value }
		elsif ($tag eq 'Hit_len') { $hit->{len} = $value }
		elsif ($tag =~ /^Hsp_(bit-score|score|evalue|query-from|query-to|hit-from|hit-to|identity|positive|gaps|align-len|qseq|hseq|midline)$/) {
			my %key = ('bit-score' => 'bits', 'query-from' => 'qfrom', 'query-to' => 'qto',
				'hit-from' => 'hfrom', 'hit-to' => 'hto', identity => 'ident', positive => 'pos',
				'align-len' => 'alen', midline => 'mid');
			$hsp->{$key{$1} || $1} = $value;
		}
	}
	return \%run;
}

# E-values as the legacy reports print them
sub evalue {
	my $e = shift;
	return '0.0' if $e < 1e-180;
	if ($e < 1e-99) { (my $s = sprintf('%.0e', $e)) =~ s/^\d//; return $s }
	return sprintf('%.0e', $e) if $e < 0.0009;
	return sprintf('%.3f', $e) if $e < 0.1;
	return sprintf('%.2f', $e) if $e < 1;
	return sprintf('%.1f', $e) if $e < 10;
	return sprintf('%.0f', $e);
}

sub commify {
	my $n = reverse shift;
	$n =~ s/(\d{3})(?=\d)/$1,/g;
	return scalar reverse $n;
}

sub header {
	my ($out, $program, $run, $round) = @_;
	print $out uc($program), " $VERSION_LINE\n\n";
	print $out "Query= $run->{query}\n         (", commify($run->{query_len}), " letters)\n\n";
	print $out "Database: $run->{db}\n           ", commify($round->{db_num} || 0),
		" sequences; ", commify($round->{db_len} || 0), " total letters\n\n";
}

sub footer {
	my ($out, $run, $round) = @_;
	print $out "  Database: $run->{db}\n";
	print $out "  Number of letters in database: ", commify($round->{db_len} || 0), "\n";
	print $out "  Number of sequences in database:  ", commify($round->{db_num} || 0), "\n\n";
	printf $out "Lambda     K      H\n   %.3f    %.3f    %.3f\n\n", map { $round->{$_} || 0 }
		qw(lambda kappa entropy);
	print $out "Matrix: $run->{matrix}\n";
	print $out "Gap Penalties: Existence: $run->{gap_open}, Extension: $run->{gap_extend}\n";
}

sub summary_line {
	my ($out, $hit) = @_;
	my $title = $hit->{def};
	$title = substr($title, 0, 64) . '...' if length($title) > 67;
	printf $out "%-67s%6d   %s\n", $title, int($hit->{hsps}[0]{bits} + 0.5),
		evalue($hit->{hsps}[0]{evalue});
}

# The flat query-anchored blocks with blunt ends of the given hits (view 6).
sub flat_blocks {
	my ($out, $run, $hits) = @_;
	# per hit: its HSPs that don't overlap an earlier (better) one on the query
	my (@rows, %taken);
	for my $hit (@$hits) {
		my (@hsps, @used);
		HSP: for my $hsp (@{$hit->{hsps}}) {
			for my $u (@used) { next HSP if $hsp->{qfrom} <= $u->[1] && $hsp->{qto} >= $u->[0] }
			push @used, [$hsp->{qfrom}, $hsp->{qto}];
			push @hsps, $hsp;
		}
		my ($label) = split ' ', $hit->{def};
		$label = 'hit' unless defined $label;
		my $n = 1;
		$n++ while $taken{$n == 1 ? $label : "${label}_$n"};
		$label .= "_$n" if $n > 1;
		$taken{$label} = 1;
		push @rows, {label => $label, hsps => \@hsps};
	}
	# query positions shown and the longest insertion (hit residues against query gaps) after each
	my ($first, $last, %ins);
	for my $row (@rows) {
		for my $hsp (@{$row->{hsps}}) {
			$first = $hsp->{qfrom} if !defined $first || $hsp->{qfrom} < $first;
			$last = $hsp->{qto} if !defined $last || $hsp->{qto} > $last;
			my ($q, $run_len) = ($hsp->{qfrom} - 1, 0);
			for my $c (split //, $hsp->{qseq}) {
				if ($c eq '-') { $run_len++; $ins{$q} = $run_len if $run_len > ($ins{$q} || 0) }
				else { $q++; $run_len = 0 }
			}
		}
	}
	return unless defined $first;
	# column of each query position
	my (%col, $ncol);
	$ncol = 0;
	for my $q ($first .. $last) { $col{$q} = $ncol; $ncol += 1 + ($ins{$q} || 0) }
	my $query = substr($run->{query_seq}, $first - 1, $last - $first + 1);
	my @qchars = ('-') x $ncol;
	my @qnum = (undef) x $ncol;
	for my $q ($first .. $last) { $qchars[$col{$q}] = substr($query, $q - $first, 1); $qnum[$col{$q}] = $q }
	my @table = (['QUERY', \@qchars, \@qnum]);
	for my $row (@rows) {
		my @chars = ('-') x $ncol;
		my @num = (undef) x $ncol;
		for my $hsp (@{$row->{hsps}}) {
			my ($q, $h, $k) = ($hsp->{qfrom} - 1, $hsp->{hfrom} - 1, 0);
			my @hseq = split //, $hsp->{hseq};
			for my $i (0 .. $#hseq) {
				my $c = substr($hsp->{qseq}, $i, 1);
				my $at;
				if ($c eq '-') { $at = $col{$q} + 1 + $k++ }
				else { $q++; $k = 0; $at = $col{$q} }
				$chars[$at] = $hseq[$i];
				$num[$at] = ++$h if $hseq[$i] ne '-';
			}
		}
		push @table, [$row->{label}, \@chars, \@num];
	}
	my $w = 0;
	for my $t (@table) { $w = length($t->[0]) if length($t->[0]) > $w }
	for (my $start = 0; $start < $ncol; $start += $WIDTH) {
		print $out "\n" if $start > 0;
		my $end = $start + $WIDTH - 1;
		$end = $ncol - 1 if $end >= $ncol;
		for my $t (@table) {
			my $frag = join '', @{$t->[1]}[$start .. $end];
			my @nums = grep { defined } @{$t->[2]}[$start .. $end];
			if (@nums) { printf $out "%-*s  %-5d%s  %d\n", $w, $t->[0], $nums[0], $frag, $nums[-1] }
			else { printf $out "%-*s       %s\n", $w, $t->[0], $frag }
		}
	}
}

# The query residues (BLAST+'s XML has none): the first sequence of the -i file.
sub read_fasta {
	my $file = shift;
	open(my $in, '<', $file) or die "cannot read $file: $!\n";
	my $seq = '';
	while (my $line = <$in>) {
		next if $line =~ /^>/ && $seq eq '';
		last if $line =~ /^>/;
		$line =~ s/[\s*]//g;
		$seq .= uc $line;
	}
	close $in;
	return $seq;
}

# The pairwise alignments of the given hits (view 0).
sub pairwise {
	my ($out, $hits) = @_;
	for my $hit (@$hits) {
		print $out ">$hit->{def}\n          Length = $hit->{len}\n\n";
		for my $hsp (@{$hit->{hsps}}) {
			printf $out " Score = %5.1f bits (%d), Expect = %s\n", $hsp->{bits}, $hsp->{score},
				evalue($hsp->{evalue});
			printf $out " Identities = %d/%d (%d%%), Positives = %d/%d (%d%%)", $hsp->{ident},
				$hsp->{alen}, int(100 * $hsp->{ident} / $hsp->{alen}), $hsp->{pos}, $hsp->{alen},
				int(100 * $hsp->{pos} / $hsp->{alen});
			printf $out ", Gaps = %d/%d (%d%%)", $hsp->{gaps}, $hsp->{alen},
				int(100 * $hsp->{gaps} / $hsp->{alen}) if $hsp->{gaps};
			print $out "\n\n";
			my ($q, $h) = ($hsp->{qfrom}, $hsp->{hfrom});
			my $w = length(($hsp->{qto} > $hsp->{hto} ? $hsp->{qto} : $hsp->{hto}) . '') + 1;
			for (my $i = 0; $i < length $hsp->{qseq}; $i += $WIDTH) {
				my ($qs, $hs, $ms) = map { substr($_, $i, $WIDTH) } @$hsp{qw(qseq hseq mid)};
				my $qn = ($qs =~ tr/-//c);
				my $hn = ($hs =~ tr/-//c);
				printf $out "Query: %-*d%s %d\n", $w, $q, $qs, $q + $qn - 1;
				print $out ' ' x (7 + $w), "$ms\n";
				printf $out "Sbjct: %-*d%s %d\n\n", $w, $h, $hs, $h + $hn - 1;
				$q += $qn;
				$h += $hn;
			}
		}
		print $out "\n";
	}
}

# the first $n hits (all when $n is not set)
sub first_hits {
	my ($n, @hits) = @_;
	splice(@hits, $n) if $n && $n < @hits;
	return @hits;
}

# Writes the report of a BLAST+ XML text in the legacy view (0, 6 or 7). $psi: a PSI-BLAST run,
# $inclusion its inclusion e-value; $descriptions and $alignments cap the hits shown (-v, -b).
sub report {
	my ($out, $xml, %o) = @_;
	my $view = defined $o{view} ? $o{view} : 0;
	if ($view == 7) {
		$xml =~ s/^<!DOCTYPE[^>]*>\n//m;
		$xml =~ s{<BlastOutput_program>.*?</BlastOutput_program>}{<BlastOutput_program>$o{program}</BlastOutput_program>};
		$xml =~ s{<Hsp_(query|hit)-frame>0</}{<Hsp_$1-frame>1</}g;
		print $out $xml;
		return;
	}
	my $run = parse_xml($xml);
	$run->{query_seq} = read_fasta($o{query_file});
	my $rounds = $run->{rounds};
	header($out, $o{program}, $run, $rounds->[-1]);
	my $previous;
	for my $round (@$rounds) {
		print $out "Searching..................................................done\n\n";
		print $out "Results from round $round->{num}\n\n\n" if $o{psi};
		my @hits = @{$round->{hits}};
		if (!@hits) {
			print $out " ***** No hits found ******\n\n";
			next;
		}
		my @shown = first_hits($o{descriptions}, @hits);
		my @aligned = first_hits($o{alignments}, @hits);
		print $out ' ' x 67, "Score    E\n";
		print $out "Sequences producing significant alignments:", ' ' x 24, "(bits) Value\n\n";
		if ($o{psi} && $previous) {
			my %model = map { $_->{def} => 1 } grep { $_->{hsps}[0]{evalue} <= $o{inclusion} } @$previous;
			my @again = grep { $model{$_->{def}} } @shown;
			my @new = grep { !$model{$_->{def}} } @shown;
			@shown = (@again, @new);
			my %rank = map { $shown[$_]{def} => $_ } 0 .. $#shown;
			@aligned = sort { $rank{$a->{def}} <=> $rank{$b->{def}} } grep { exists $rank{$_->{def}} } @aligned;
			print $out "Sequences used in model and found again:\n\n";
			summary_line($out, $_) for @again;
			print $out "\nSequences not found previously or not previously below threshold:\n\n";
			summary_line($out, $_) for @new;
		} else {
			summary_line($out, $_) for @shown;
		}
		print $out "\nCONVERGED!\n" if $round->{converged};
		print $out "\n";
		if ($view == 6) { flat_blocks($out, $run, \@aligned) }
		else { pairwise($out, \@aligned) }
		$previous = \@hits;
	}
	footer($out, $run, $rounds->[-1]);
}

1;
